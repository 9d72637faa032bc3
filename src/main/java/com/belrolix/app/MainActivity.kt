package com.belrolix.app

import android.app.Activity

/**
 * Stand-in for the app's Flutter screen, which this project does not hold: the activity that a tap
 * on either widget opens.
 */
class MainActivity : Activity()
