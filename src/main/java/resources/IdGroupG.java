/*
 * Holds two int constants, assigned once in the static initializer when the class loads.
 */
package resources;

/** Auto-generated resource identifiers. */
public abstract class IdGroupG {

  public static final int idA;
  public static final int idB;
  
  static {
    idA = 2131820559;
    idB = 2131820562;
  }
}
