package de.mm3.dateibrowser;

/** Tag type of the private-constructor bridges in TypeAheadListener, TypeAheadTimer and UrlDocument; callers pass null. */
public class Browser$1 {
}
