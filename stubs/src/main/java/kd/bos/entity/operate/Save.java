// Stand-in for the host platform: the save operation; AbstractOperate.create gives it for operations of type save.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
