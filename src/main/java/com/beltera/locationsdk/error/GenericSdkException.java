/*
 * Checked SDK exception with no message, built through the inherited no-argument constructor.
 */
package com.beltera.locationsdk.error;

public class GenericSdkException extends SdkException{
}
