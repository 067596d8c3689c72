package com.belranor.ling.picker;

/**
 * The product-type picker task. MerchantProductUpdateActivity keeps a field of this type but never
 * makes or calls one, so it has no members.
 */
public class TypePickTask {
}
