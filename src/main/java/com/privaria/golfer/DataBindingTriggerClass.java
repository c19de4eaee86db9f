/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.privaria.golfer;

public class DataBindingTriggerClass {
}
