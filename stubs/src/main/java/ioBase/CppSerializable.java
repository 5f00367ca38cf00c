// Stand-in for the maker's ioBase library: an object that is both read and written.
package ioBase;

public interface CppSerializable extends CppInSerializable, CppOutSerializable {
}
