/*
 * Empty type with no fields or behaviour; only its type carries meaning.
 */
package com.evvirex.mdg.datacapping;

public class ReachedMaxCappingSizeEvent {
}
