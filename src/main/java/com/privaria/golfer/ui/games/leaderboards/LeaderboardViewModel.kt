/*
 * Declares an empty class with no constructor, state or behaviour.
 */
package com.privaria.golfer.ui.games.leaderboards

class LeaderboardViewModel
