/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package fr.caltetia.caltetia;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "fr.caltetia.caltetia.permission.C2D_MESSAGE";
  }
}
