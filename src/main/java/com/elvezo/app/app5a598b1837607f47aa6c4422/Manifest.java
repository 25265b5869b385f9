/*
 * Keeps the app's custom permission names as string constants, so code can check or request them
 * by name.
 */
package com.elvezo.app.app5a598b1837607f47aa6c4422;

public final class Manifest {
  public static final class permission {
    public final static String C2D_MESSAGE = "com.elvezo.app.app5a598b1837607f47aa6c4422.permission.C2D_MESSAGE";
    public final static String PushHandlerActivity = "com.elvezo.app.app5a598b1837607f47aa6c4422.permission.PushHandlerActivity";
  }
}
