// Stand-in for the maker's ioBase library: a message that travels behind its short id.
package ioBase;

public interface IdedCppSerializable extends CppSerializable {
    short getID();
}
