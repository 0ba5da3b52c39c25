/*
 * Holds one int constant, fixed by the static initializer when the class loads.
 */
package resources;

/** Auto-generated resource identifiers. */
public abstract class IdGroupA {

  public static final int idA;
  
  static {
    idA = 2130968579;
  }
}
