/*
 * Five states an areas refresh can report.
 */
package org.garrero.app

enum class AreasRefreshStatus { Idle, Checking, Updated, Current, Failed }
