package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * The API declarations of a build (help desk or asset management); the implementation is chosen by build and
 * loaded by class name.
 */
public interface APIDeclarationsInterface {
}
