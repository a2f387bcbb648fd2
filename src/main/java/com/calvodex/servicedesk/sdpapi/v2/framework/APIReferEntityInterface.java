package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Resolves the entities an API input refers to, for a build (help desk or asset management); the implementation is
 * chosen by build and loaded by class name.
 */
public interface APIReferEntityInterface {
}
