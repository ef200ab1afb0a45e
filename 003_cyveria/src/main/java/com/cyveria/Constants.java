/*
 * Names the growth hack types. Handlers parse server strings with valueOf, so the names must match
 * exactly.
 */
package com.cyveria;

public class Constants {
    public enum GrowthHackType {Word_of_Mouth, Loyalty_Program, Product_Sharing}
}
