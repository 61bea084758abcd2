/*
 * Carries the outcome of an operation as one of four kinds: success, exception, HTTP error or a
 * custom error from CUSTOM_ERROR. Instances come only from the static factories, since the
 * constructor is private. The code field is shared: it holds 0 for success, 1 for an exception,
 * the HTTP status for HTTP errors, and the enum ordinal plus one for custom errors. Handler is a
 * callback that receives a Status.
 */
package com.jaltanor.appyou.utils;

import com.jaltanor.appyou.base.C;

public class Status
{

  public static Status ok()
  {
    return new Status(STATUS_TYPE.OK, 0, null);
  }

  public static Status exError(Exception ex)
  {
    return new Status(STATUS_TYPE.ERROR_EX, 1, ex);
  }

  public static Status httpError(int code, Object details)
  {
    return new Status(STATUS_TYPE.ERROR_HTTP, code, details);
  }

  public static Status customError(CUSTOM_ERROR customError, Object details)
  {
    // Adding one keeps custom codes at 1 and above; for example NO_GPS, ordinal 2, is stored as 3,
    // and isCustomError(CUSTOM_ERROR) subtracts one to map it back.
    return new Status(STATUS_TYPE.ERROR_CUSTOM, customError.ordinal() + 1, details);
  }

  private Status(STATUS_TYPE type, int code, Object details)
  {
    this.type = type;
    this.code = code;
    this.details = details;
  }

  public boolean isOk()
  {
    return type == STATUS_TYPE.OK;
  }

  public boolean isError()
  {
    // Relies on the declaration order of STATUS_TYPE: every kind declared after OK counts as an
    // error, so a new non-error kind must go before ERROR_EX.
    return type.ordinal() >= STATUS_TYPE.ERROR_EX.ordinal();
  }

  public boolean isExError()
  {
    return type == STATUS_TYPE.ERROR_EX;
  }

  public boolean isHttpError()
  {
    return type == STATUS_TYPE.ERROR_HTTP;
  }

  public boolean isCustomError()
  {
    return type == STATUS_TYPE.ERROR_CUSTOM;
  }

  public boolean isCustomError(CUSTOM_ERROR customError)
  {
    return type == STATUS_TYPE.ERROR_CUSTOM && CUSTOM_ERROR.values()[code - 1] == customError;
  }

  /**
   * Returns the same field as errorCode; on a status from ok() it is 0.
   */
  public int progress()
  {
    return code;
  }

  public int errorCode()
  {
    return code;
  }

  public Object errorDetails()
  {
    return details;
  }

  @Override
  public String toString()
  {
    String name = "";

    switch (type)
    {
      case OK:
        return "[OK]";
      case ERROR_EX:
        name = "NS-ERROR";
        break;
      case ERROR_HTTP:
        name = "HTTP-ERROR";
        break;
      case ERROR_CUSTOM:
        name = "CUSTOM-ERROR";
        break;
    }
    return C.SF("[%s] Code ( %d ) Details ( %s )", name, code, details);
  }

  private enum STATUS_TYPE
  {
    OK, ERROR_EX, ERROR_HTTP, ERROR_CUSTOM
  }

  private int code;
  private STATUS_TYPE type;
  private Object details;

  public enum CUSTOM_ERROR
  {
    NO_URL, NO_INTERNET, NO_GPS, CREDENTIALS_WRONG, CREDENTIALS_CHANGED, ANSWER_NO, JSON_UNPARSABLE, USER_CANCELLED, USER_RESTRICTIONS, OFFLINE_MODE
  }

  abstract public static class Handler
  {
    public abstract void action(Status s);
  }
}
