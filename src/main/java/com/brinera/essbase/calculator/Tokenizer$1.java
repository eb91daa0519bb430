/*
 * Declares a package-private class in this package, with no fields or methods.
 */
package com.brinera.essbase.calculator;

/**
 * Has only the implicit no-argument constructor.
 */
class Tokenizer$1 {}
