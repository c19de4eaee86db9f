package com.privaria.golfer.utils
