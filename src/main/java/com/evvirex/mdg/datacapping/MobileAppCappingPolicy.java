/*
 * Decides per application key whether a new connection is accepted.
 */
package com.evvirex.mdg.datacapping;

public interface MobileAppCappingPolicy {    

    boolean canAcceptNewConnection(String appKey);    
}
