/*
 * Holds one sensor record: a length and CRC, plus optional integer magnetometer, gyro and
 * accelerometer axes, IMU time, delta and absG values.
 */
package com.privaria.golfer.sensors

class SwingData(
    //PlotInfo
    var dataLen : Int,
    var crc: Int,

    //Magnetometer Data
    var mx: Int? = null,
    var my: Int? = null,
    var mz: Int? = null,
    //Gyro Data
    var gx: Int? = null,
    var gy: Int? = null,
    var gz: Int? = null,
    //Acceleration Data
    var ax: Int? = null,
    var ay: Int? = null,
    var az: Int? = null,
    //Times
    var imuTime: Int? = null,
    var delta: Int? = null,

    var absG: Int? = null
)
