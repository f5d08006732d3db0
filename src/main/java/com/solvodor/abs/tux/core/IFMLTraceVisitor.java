/*
 * Callback interface that maps a single FML field id to a string.
 */
package com.solvodor.abs.tux.core;

public interface IFMLTraceVisitor {
    public String visit(long fldid);
}
