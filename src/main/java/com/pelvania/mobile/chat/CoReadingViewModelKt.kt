/*
 * Defines four private string constants, written as Unicode escapes, which are visible only to
 * code in this file's package file scope.
 */
package com.pelvania.mobile.chat

private val SoloCoReadingPublishingMessage = "\u6b63\u5728\u53d1\u5e03\u5171\u8bfb\u4f5c\u54c1"

private val SoloCoReadingPreparingPreviewMessage = "\u6b63\u5728\u5904\u7406\u97f3\u9891\u6587\u4ef6\uff0c\u51c6\u5907\u9884\u89c8"

private val SoloCoReadingNoSegmentMessage = "\u5148\u5f55\u5b8c\u81f3\u5c11\u4e00\u6bb5\uff0c\u518d\u53d1\u5e03\u4f5c\u54c1\u3002"

private val SoloCoReadingIncompleteMessage = "\u8bf7\u5148\u8bfb\u5b8c\u6574\u7bc7\uff0c\u518d\u53d1\u5e03\u4f5c\u54c1\u3002"
