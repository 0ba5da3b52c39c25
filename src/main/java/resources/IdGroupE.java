/*
 * Holds four int constants set once in the static initializer; since they are assigned there and
 * not at declaration, they are not compile-time constants and are read at run time.
 */
package resources;

/** Auto-generated resource identifiers. */
public abstract class IdGroupE {

  public static final int idA;
  public static final int idB;
  public static final int idC;
  public static final int idD;
  
  static {
    idA = 2131558400;
    idB = 2131558402;
    idC = 2131558404;
    idD = 2131558407;
  }
}
