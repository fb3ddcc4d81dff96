// Stand-in for the host platform: the save operation; AbstractOperate.create gives it for operations of type save.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {
}
