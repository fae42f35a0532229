package com.melvetia.reportframework;

/**
 * Produces the value of a report column that is derived from other fields.
 */
public interface DerivedFieldProducer {
}
