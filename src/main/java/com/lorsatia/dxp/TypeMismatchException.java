/*
 * Records a type name together with a source class and a target class, alongside the message and
 * cause. Each of the three constructors sets all three fields, differing only in whether a
 * message, a cause or both are given.
 */
package com.lorsatia.dxp;

public class TypeMismatchException extends ProcessingException2 {

  public TypeMismatchException(String string, Throwable cause, String typeName, Class sourceClass, Class targetClass) {
    super(string, cause);
    this.typeName = typeName;
    this.sourceClass = sourceClass;
    this.targetClass = targetClass;
  }

  public TypeMismatchException(String string, String typeName, Class sourceClass, Class targetClass) {
    super(string);
    this.typeName = typeName;
    this.sourceClass = sourceClass;
    this.targetClass = targetClass;
  }

  public TypeMismatchException(Throwable cause, String typeName, Class sourceClass, Class targetClass) {
    super(cause);
    this.typeName = typeName;
    this.sourceClass = sourceClass;
    this.targetClass = targetClass;
  }

  /**
   * These fields are public as well as having getters, so code holding the exception can change
   * them after construction.
   */
  public Class sourceClass;

  public Class getSourceClass() {
    return sourceClass;
  }

  public Class targetClass;

  public Class getTargetClass() {
    return targetClass;
  }

  public String typeName;

  public String getTypeName() {
    return typeName;
  }

}
