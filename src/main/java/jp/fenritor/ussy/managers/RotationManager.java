package jp.fenritor.ussy.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import jp.fenritor.ussy.common.MyLog;

/**
 * 回転を管理するクラス。
 */
public class RotationManager implements SensorEventListener {

    /** コンテキスト */
    Context _parent = null;
    
    /** センサー系 */
    private final SensorManager _sensorManager;

    /** 呼び出し先 */
    private onRotationListener _listener = null;

    /** 中立とみなす平均変化量の範囲 */
    private static int NUTORAL_POS_MAX = 2;
    /**
     * A mean change strictly between -2 and 2 degrees per sample counts as nearly still. The
     * bounds themselves do not.
     */
    private static int NUTORAL_POS_MIN = -2;
    
    /** センサーを利用可能かどうか */
    private boolean _isEnable = false;
    /** コールバックを停止するかどうか */
    private boolean _isPause = false;
    
    /**
     * Per-axis state, indexed 0 azimuth, 1 pitch, 2 roll.
     */
    private final int[] _thUnder = new int[3];
    private final int[] _thOver = new int[3];
    private final boolean[] _isNeutral = new boolean[3];
    private final boolean[] _isCallbackEnable = new boolean[3];
    private final int[] _neutral_judge_cnt = new int[3];
    /**
     * _history is a ring of the last five per-sample angle changes for each axis. _sample_cnt is
     * the slot written next.
     */
    private final int SAMPLE_SIZE = 5;
    int[] _prevValue = new int[3];
    int[] _prevOtherValue = new int[3];
    private final int[] _sample_cnt = new int[3];
    int[][] _history = new int[3][SAMPLE_SIZE];
    private final float[] _average = new float[3];
    private final boolean[] _sufficientSamples = new boolean[3];
    /**
     * In milliseconds. Events arriving sooner than this after the last sample are dropped, so at
     * most about ten samples per second reach checkCallback.
     */
    private final double MIN_SAMPLE_TIME = 100;
    /**
     * Compared with _neutral_judge_cnt, which counts samples rather than seconds. The fourth
     * consecutive quiet sample, at count 3, declares neutral.
     */
    private final double NEUTRAL_JUDGE_TIME = 3.0;
    
    public enum ROTATION_TYPE {
        AZIMUTH_OVER,
        AZIMUTH_UNDER,
        PITCH_OVER,
        PITCH_UNDER,
        ROLL_OVER,
        ROLL_UNDER,
        MOVING,
        NEUTRAL
    }
    
    public interface onRotationListener {
        public void onRotate(ROTATION_TYPE type);
    }
    
    /** センサーマトリックス */
    private static final int MATRIX_SIZE = 16;

    /** 回転行列を格納する変数 */
    float[] inR = new float[MATRIX_SIZE];
    float[] outR = new float[MATRIX_SIZE];
    float[] I = new float[MATRIX_SIZE];

    /** 端末の向きを格納する変数 */
    float[] orientationValues = new float[3];

    /** 磁場センサから取得した値を格納する変数 */
    float[] magneticValues = null;
    
    /** 加速度センサから取得した値を格纳する变数 */
    float[] accelerometerValues = null;

    
    private double _prevSampledTime = 0;
    private boolean _isAccSensor = false;
    private boolean _isMagSensor = false;
    
    public RotationManager(Context context) {
        for (int i=0;i<3;i++) {
            _isCallbackEnable[i] = false;
        }
        // _listener is still null at this point, so no MOVING is sent during construction.
        initializeCallbackValues();

        _parent = context;
       	_sensorManager = (SensorManager) _parent.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * コールバック用の値を初期化
     * <p>
     * 全ての軸の色々な変数をデフォルト値にセットして、回転状態をMovingに
     * リセットする。
     */
    private void initializeCallbackValues() {
        MyLog.v(new Throwable());
        for (int i=0;i<3;i++) {
            _isNeutral[i] = false;
            _neutral_judge_cnt[i] = 0;
            _average[i] = 0;
            _sufficientSamples[i] = false;
            _sample_cnt[i] = 0;
            _prevValue[i] = 0;
            _prevOtherValue[i] = 0;
            for (int j=0;j<SAMPLE_SIZE;j++) {
                _history[i][j] = 0;
            }
        }
        // After pause(true) or stop this MOVING follows the NEUTRAL sent there, so the listener's
        // last event is MOVING.
        if (_listener != null) {
            _listener.onRotate(ROTATION_TYPE.MOVING);
        }
    }
    
    public void SetListener(onRotationListener listener) {
        _listener = listener;
    }

    /**
     * センサーの開始。
     * <p>
     * まだ登録されていない場合のみ、磁場センサーと加速度センサーの
     * リスナーを登録する。
     */
    public void start() {
        _isEnable = true;
        // _isEnable is set even when sensors are already registered. The early return also leaves
        // _isPause unchanged.
        if (_isMagSensor || _isAccSensor) {
            return;
        }
        _isPause = false;
        final List<Sensor> sensors = _sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor item : sensors) {
           if (item.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
               _sensorManager.registerListener(this, item, SensorManager.SENSOR_DELAY_UI);
               _isMagSensor = true;
           }
           if (item.getType() == Sensor.TYPE_ACCELEROMETER) {
               _sensorManager.registerListener(this, item, SensorManager.SENSOR_DELAY_UI);
               _isAccSensor = true;
           }
        }
    }

    /**
     * センサーの停止。
     * <p>
     * センサーがアクティブの場合のみ実行する。
     */
    public void stop() {
        _isEnable = false;
        if (_isMagSensor || _isAccSensor) {
            // NEUTRAL is sent before unregistering, so SetListener must already have been called.
            _listener.onRotate(ROTATION_TYPE.NEUTRAL);
            _sensorManager.unregisterListener(this);
            _isMagSensor = false;
            _isAccSensor = false;
            // A turn made while stopped is no movement: start again from a fresh state.
            initializeCallbackValues();
        }
    }
    
    /**
     * センサのコールバックを停止
     * <p>
     * { @code pause=TRUE } の場合は、コールバックの停止と回転状態の
     * リセットを行う。
     * @param enable true ... コールバックを停止。falseで動作状態に戻す。
     */
    public void pause(boolean enable) {
        // Stored even while stopped, but start clears it again when it registers sensors.
        _isPause = enable;
        if (!_isEnable) {
            return;
        }
        MyLog.v(new Throwable(), "Pause = " + enable);
        if (enable) {
            _listener.onRotate(ROTATION_TYPE.NEUTRAL);
            initializeCallbackValues();
        }
    }
    
    /**
     * 方位角のコールバックを設定する
     * <p>
     * listenerはSetListenerで登録されたもの
     * @param thresh_under アンダー方向の閾値
     * @param thresh_over オーバー方向の閾値
     */
    public void setCallbackAzimuth(int thresh_under, int thresh_over) {
        // The thresholds are in degrees and are compared with the sum of the last two per-sample
        // changes. For example, changes of 8 and 9 sum to 17, which fires OVER when thresh_over is
        // 15.
        _thUnder[0] = thresh_under;
        _thOver[0] = thresh_over;
        _isCallbackEnable[0] = true;
    }
    public void setCallbackPitch(int thresh_under, int thresh_over) {
        _thUnder[1] = thresh_under;
        _thOver[1] = thresh_over;
        _isCallbackEnable[1] = true;
    }
    public void setCallbackRoll(int thresh_under, int thresh_over) {
        _thUnder[2] = thresh_under;
        _thOver[2] = thresh_over;
        _isCallbackEnable[2] = true;
    }
    
    public void disableCallbackAzimuth() {_isCallbackEnable[0] = false;}
    public void disableCallbackPitch() {_isCallbackEnable[1] = false;}
    public void disableCallbackRoll() {_isCallbackEnable[2] = false;}

    /**
     * センサーが更新されたら呼ばれる。
     * 回転角度を特定の間隔取得して方向と大きさを判定後、登録された処理を呼び出す。
     * １回の呼び出しで、コールバックが有効な軸の値を更新する。
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }
        
        switch (event.sensor.getType()) {
        case Sensor.TYPE_MAGNETIC_FIELD:
            // Copied because the framework may reuse the event's array.
            magneticValues = event.values.clone();
            break;
            
        case Sensor.TYPE_ACCELEROMETER:
            accelerometerValues = event.values.clone();
            break;
            
        default:
            break;
        }
        
        if (magneticValues != null && accelerometerValues != null) {
            // 加速度センサおよび地磁気センサから取得した値から回転行列を取得する。
            SensorManager.getRotationMatrix(inR, I, accelerometerValues,
            		                        magneticValues);
            // Remaps the axes so that pitch and roll are measured for a device held upright rather
            // than lying flat.
            SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                    outR);
            // 回転行列から端末の向きを計算する。
            SensorManager.getOrientation(outR, orientationValues);
    
            // 根據時間判定是否要取樣
            double curtime = System.currentTimeMillis();
            // The first event is always sampled. The interval check runs before the pause check,
            // so events that arrive while paused still move _prevSampledTime.
            if (_prevSampledTime != 0) {
                double diff = curtime - _prevSampledTime;
                if (diff < MIN_SAMPLE_TIME) {
                    return;
                }
            }
            _prevSampledTime = curtime;
            if (_isPause) {
                return;
            }
            // 特定の間隔内のみ行う
            // 　整数型に変換する
            int[] values = new int[] {
                    (int)radianToDegree(orientationValues[0]),
                    (int)radianToDegree(orientationValues[1]),
                    (int)radianToDegree(orientationValues[2])};
            // 　コールバックが有効な軸のみ処理を行う（0:方位角、1:ピッチ、2:ロール）
            if (_isCallbackEnable[0]) {
                checkCallback(0, values);
            }
            if (_isCallbackEnable[1]) {
                checkCallback(1, values);
            }
            if (_isCallbackEnable[2]) {
                checkCallback(2, values);
            }
        }
    }

    /**
     * コールバックのチェックをして、コールバックする。
     * @param xyz 対象のx,y,zのどの軸かを指定する
     * @param values 正規化された角度を渡す
     */
    private void checkCallback(int xyz, int[] values) {
        if (_listener == null) {
            MyLog.e(new Throwable(), "Lisner hasn't set");
            return;
        }
        // Wraps across ±180, so -179 after 179 gives +2 instead of -358. After a reset _prevValue
        // is 0, so the first diff is the absolute angle.
        final int diff = calcDiff(values[xyz], _prevValue[xyz]);
        // 平均値
        _average[xyz] += (float)diff/(float)SAMPLE_SIZE;
        _average[xyz] -= (float)_history[xyz][_sample_cnt[xyz]]/(float)SAMPLE_SIZE;
        _history[xyz][_sample_cnt[xyz]] = diff;
        // Slot of the previous diff, wrapping from 0 to 4.
        final int prevcnt = _sample_cnt[xyz] -1 >= 0 ? _sample_cnt[xyz] -1 : SAMPLE_SIZE -1;

        // Movement across the last two samples. Before the ring first wraps, slot 4 still reads 0.
        final int deviation = diff + _history[xyz][prevcnt];
        
        // A direction fires only after five samples and while the axis is neutral. Firing clears
        // neutral, so one movement yields one event until the axis settles again.
        if ((_sufficientSamples[xyz] == true) && (_isNeutral[xyz] == true)) {
            if (deviation < _thUnder[xyz]) {
                // アンダー方向
                MyLog.v(new Throwable(), "Under :" + xyz);
                if (xyz == 0) {
                    _listener.onRotate(ROTATION_TYPE.AZIMUTH_UNDER);
                } else if (xyz == 1) {
                    _listener.onRotate(ROTATION_TYPE.PITCH_UNDER);
                } else if (xyz == 2) {
                    _listener.onRotate(ROTATION_TYPE.ROLL_UNDER);
                }
                // 他のコールバックを受け付けなくする（同時コール抑制）
                _isNeutral[xyz] = false;
                _listener.onRotate(ROTATION_TYPE.MOVING);
                _neutral_judge_cnt[xyz] = 0;
            } else if (_thOver[xyz] < deviation) {
                // オーバー方向
                MyLog.v(new Throwable(), "Over:" + xyz);
                if (xyz == 0) {
                    _listener.onRotate(ROTATION_TYPE.AZIMUTH_OVER);
                } else if (xyz == 1) {
                    _listener.onRotate(ROTATION_TYPE.PITCH_OVER);
                } else if (xyz == 2) {
                    _listener.onRotate(ROTATION_TYPE.ROLL_OVER);
                }
                // 他のコールバックを受け付けなくする（同時コール抑制）
                _isNeutral[xyz] = false;
                _listener.onRotate(ROTATION_TYPE.MOVING);
                _neutral_judge_cnt[xyz] = 0;
            }
        } else if (NUTORAL_POS_MIN < _average[xyz] && _average[xyz] < NUTORAL_POS_MAX) {
            // 中立っぽい
            // 一定時間中立っぽい場合のみ中立かどうか判定する
            if (Double.compare(_neutral_judge_cnt[xyz], NEUTRAL_JUDGE_TIME) >= 0) {
                MyLog.v(new Throwable(), "Neutral:" + xyz);
                _isNeutral[xyz] = true;
                _listener.onRotate(ROTATION_TYPE.NEUTRAL);
            }
            ++_neutral_judge_cnt[xyz];
        } else {
            _neutral_judge_cnt[xyz] = 0;
        }

        
        _prevValue[xyz] = values[xyz];
        ++_sample_cnt[xyz];
        // The ring is full after five samples, and direction checks start from then.
        if (_sample_cnt[xyz] >= SAMPLE_SIZE) {
            _sample_cnt[xyz] = 0;
            _sufficientSamples[xyz] = true;
        }
    }
    
    /**
     * ラジアンの値を度数に変換
     * 
     * @param radian ラジアンの値
     * @return 度数
     */
    private int radianToDegree(float radian) {
        // Uses floor, so -0.5 degrees becomes -1, not 0.
        return (int) Math.floor(Math.toDegrees(radian));
    }
    /**
     * 前回値との差分を-180～180の範囲で取得
     * @param current
     * @param prev
     * @return
     */
    private int calcDiff(int current, int prev) {
        // Result lies in -180..180. For example, 170 after -170 gives 340, which becomes -20.
        int diff = current - prev;
        if (diff > 180) {
            diff = diff - 360;
        } else if (diff < -180) {
            diff = diff + 360;
        }
        return diff;
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 何もしない
    }
    
}
