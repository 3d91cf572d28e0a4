/*
 * Says whether an RrContentEvent reports content being shown or dismissed.
 */
package com.elnono.rapidoreachsdk

enum class RrContentEventType {
    SHOWN,
    DISMISSED,
}
