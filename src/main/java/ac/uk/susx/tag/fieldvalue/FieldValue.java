package ac.uk.susx.tag.fieldvalue;

/**
 * A Solr field and the value set on it, by an atomic update, for each id found in a field-value
 * table.
 */
public class FieldValue {

  private final String field;
  private final String value;

  public FieldValue(String field, String value) {
	this.field = field;
	this.value = value;
  }

  public String field() {
	return this.field;
  }

  public String value() {
	return this.value;
  }
}
