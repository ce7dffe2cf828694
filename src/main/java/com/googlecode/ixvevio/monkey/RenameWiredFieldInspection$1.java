package com.googlecode.ixvevio.monkey;

/**
 * Empty class that declares no members.
 */
class RenameWiredFieldInspection$1 {}
