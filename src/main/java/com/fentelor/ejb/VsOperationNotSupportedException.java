/*
 * Signals that a named operation has no implementation in a named bean, with status -1; getMessage
 * builds its text from both names.
 */
package com.fentelor.ejb;

import com.fentelor.util.VsException;

public class VsOperationNotSupportedException extends VsException
{
  private String beanName;
  private String operationName;
  public VsOperationNotSupportedException(String beanName, String operationName) {
    super (-1);
    this.beanName = beanName;
    this.operationName = operationName;
  }
  public String getMessage () {
    return operationName+" operation is not implemented yet in "+beanName+".";
  }
}
