package com.hv.phong.tinhtao;

/**
 * Fired by the daily bedtime reminder, 15 minutes before bedtime: the same notification as the
 * wake alarm's, with its own text and id so that both can show.
 */
public class AlarmReceiverDiNgu extends AlarmReceiverThucDay {

    public AlarmReceiverDiNgu() {
        idThongBao = 2;
        noiDung = R.string.SapDenGioDiNgu;
    }
}
