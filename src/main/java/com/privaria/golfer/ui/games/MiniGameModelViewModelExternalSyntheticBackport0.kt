/*
 * Declares an empty class with no members or behavior.
 */
package com.privaria.golfer.ui.games

class `MiniGameModelViewModel$$ExternalSyntheticBackport0`
