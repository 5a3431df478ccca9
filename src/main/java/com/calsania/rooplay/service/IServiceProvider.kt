/*
 * Declares the lifecycle every service shares: Init to start and Deinit to release.
 */
package com.calsania.rooplay.service

interface IServiceProvider {
    fun Init()
    fun Deinit()
}
