package fr.cyvarex.chiensetchats;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Qualified with the app package so the permission name is unique to this application.
     */
    public static final String C2D_MESSAGE = "fr.cyvarex.chiensetchats.permission.C2D_MESSAGE";
  }
}
