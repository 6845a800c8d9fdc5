package dorrerix;

/**
 * <p>
 * this is a PlaceHolder for new functionality
 * </p>
 */
public final class EmptyHolder {

}
