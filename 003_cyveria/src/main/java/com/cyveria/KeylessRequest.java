package com.cyveria;

/**
 * Marks a request that is sent without the stored user key.
 */
interface KeylessRequest {
}
