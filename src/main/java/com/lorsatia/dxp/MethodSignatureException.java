/*
 * Describes a method signature problem by recording the target class, its parameter types and, if
 * given, modifier bits.
 */
package com.lorsatia.dxp;

public class MethodSignatureException extends ProcessingException2 {

  public MethodSignatureException(String string, Class targetClass, Class[] parameterTypes) {
    super(string);
    this.targetClass = targetClass;
    this.parameterTypes = parameterTypes;
  }

  public MethodSignatureException(String string, Class targetClass, Class[] parameterTypes, int modifiers) {
    super(string);
    this.targetClass = targetClass;
    this.parameterTypes = parameterTypes;
    this.modifiers = modifiers;
  }

  private Class targetClass;
  public Class getTargetClass() { return targetClass; }

  /**
   * Both constructors overwrite this empty-array default, so passing null leaves it null.
   */
  private Class[] parameterTypes = new Class[0];
  public Class[] getParameterTypes() { return parameterTypes; }

  /**
   * Stays 0 when the three-argument constructor is used.
   */
  private int modifiers;
  public int getModifiers() { return modifiers; }
}
