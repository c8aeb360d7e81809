/*
 * Disk thresholds: low disk below 200 MiB, target free space 1 GiB.
 */
@file:JvmName("DiskSpaceMonitorKt")

package com.pelvania.mobile.memory

const val LOW_DISK_THRESHOLD_BYTES = 200L * 1024L * 1024L

const val TARGET_FREE_BYTES = 1024L * 1024L * 1024L
