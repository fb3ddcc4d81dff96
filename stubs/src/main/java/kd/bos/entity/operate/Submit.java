// Stand-in for the host platform: the submit operation; AbstractOperate.create gives it for operations of type submit.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
}
