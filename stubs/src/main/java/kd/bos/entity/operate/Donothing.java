// Stand-in for the host platform: the donothing operation; AbstractOperate.create gives it for operations of type donothing.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
