/*
 * Declares an empty abstract type with no members.
 */
package com.cyveria;

public abstract class GrowthHackTypeMap {
}
