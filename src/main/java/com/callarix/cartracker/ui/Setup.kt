/*
 * Three setup cases, declared without any data or behaviour.
 */
package com.callarix.cartracker.ui

enum class Setup { FIRST, ADD, CAR }
