/* Test implementation of the runnable EngineCtrl_Run of /Demo/Components/EngineCtrl: the torque is twice the speed. */
#include "Rte_EngineCtrl.h"

void EngineCtrl_Run(void)
{
	float64 speed = 0;
	Rte_Read_SpeedIn_Speed(&speed);
	Rte_Write_TorqueOut_Torque(speed * 2);
}
