package c.a.a.c;

/**
 * Stand-in for the shrunk library type of LFBLEScanActivity's deviceProfile, which no registry
 * serves under this name. The field is only held and returned, so the type is empty.
 */
public class b_2 {
}
