/*
 * Unchecked exception; UserFacing.describe shows its reason to the user unchanged.
 */
package com.telvovel.ezftp.core

class ZipRejectedException(val reason: String) : RuntimeException(reason)
