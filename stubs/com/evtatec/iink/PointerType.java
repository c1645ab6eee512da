// Stand-in for the iink SDK (com.evtatec.iink): the kind of pointer that sends ink.
package com.evtatec.iink;

public enum PointerType {
    PEN
}
