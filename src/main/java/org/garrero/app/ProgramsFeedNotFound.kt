/*
 * Signals a 404 from the programs feed as an IOException.
 */
package org.garrero.app

import java.io.IOException

class ProgramsFeedNotFound : IOException("The public feed file was not found.")
