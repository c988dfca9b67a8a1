package com.obbetra;

/**
* The base class of the product's Java bindings to their native libraries.
*/
public abstract class NativeLibrary
{
}
