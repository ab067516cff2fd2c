/*
 * Holds one property's name, namespace, value, alias and type string, and keeps a null flag in
 * step with the value.
 */
package LorvaNia;

public class EdmProperty extends EdmElement {

  private String name;

  private String namespace;
  private String value;
  private String alias;
  private boolean isNull;
  private String edmType;

  public EdmProperty(){
  }

  public EdmProperty(String namespace, String value) {
    setNamespace(namespace);
    setValue(value);
  }

  public EdmProperty(String namespace, String value, String edmtype) {
    setNamespace(namespace);
    setValue(value);
    setEdmType(edmtype);
  }

  public String getName(){
    return name;
  }

  public void setName(String name){
    this.name = name;
  }

  public String getNamespace(){
    return namespace;
  }

  public void setNamespace(String namespace){
    this.namespace = namespace;
  }

  public String getValue(){
    return value;
  }

  public void setValue(String value){
    this.value = value;
    // The null flag is recomputed from every new value, so calling setValue after setNull replaces
    // whatever setNull chose.
    isNull = EdmUtil.isNullValue(value);
  }

  public String getAlias(){
    return alias;
  }

  void setAlias(String alias){
    this.alias = alias;
  }

  public boolean isNull(){
    return isNull;
  }

  public void setNull(boolean isNull){
    this.isNull = isNull;
    // Marking the property null also blanks the value to an empty string, while setNull(false)
    // leaves the current value untouched.
    if (isNull == true)
      value = "";
  }

  public String getEdmType(){
    return edmType;
  }

  public void setEdmType(String edmType){
    this.edmType = edmType;
  }

  public int getEdmTypeCode(){
    if (StringUtil.isEmpty(edmType)==false)
    {
      // The match is by substring, so types such as Edm.Int32 or Edm.Int64 give 3.
      if(edmType.indexOf("Edm.Double")>=0 ||
          edmType.indexOf("Edm.Float")>=0 ||
          edmType.indexOf("Edm.Int")>=0)
          return 3;
      else if(edmType.indexOf("Edm.Boolean")>=0)
          return 4;
    }
    

    // An empty type, or any type not matched above (for example Edm.String), falls through to 2.
    return 2;

  }

  @Override
  public Object clone()
	throws CloneNotSupportedException
  {
	return super.clone();
  }
}
