// Stand-in for MPAndroidChart's RadarData (the chart library is not served by any registry here):
// the radar data sets of a radar chart and the labels of its spokes. Own code, written from the app's calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RadarData extends ChartData<IRadarDataSet> {
    private List<String> mLabels = new ArrayList<>();

    public RadarData(IRadarDataSet... dataSets) {
        super(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public RadarData(List<IRadarDataSet> dataSets) {
        super(dataSets);
    }

    public List<String> getLabels() {
        return mLabels;
    }

    public void setLabels(List<String> labels) {
        mLabels = labels != null ? labels : new ArrayList<String>();
    }
}
