/* Test implementation of the runnable EngineCtrl_Init of /Demo/Components/EngineCtrl: no torque at start. */
#include "Rte_EngineCtrl.h"

void EngineCtrl_Init(void)
{
	Rte_Write_TorqueOut_Torque(0);
}
