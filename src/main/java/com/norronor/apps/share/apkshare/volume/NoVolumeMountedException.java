/*
 * Checked exception that adds no fields or behaviour beyond Exception.
 */
package com.norronor.apps.share.apkshare.volume;

public class NoVolumeMountedException extends Exception {

}
