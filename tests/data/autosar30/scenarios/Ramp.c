/* C scenario of the test: a speed of 10 gives a torque of 20 (passes). */
#include "ASim_ScenarioAPI.h"

void ASim_Scenario_Ramp(void)
{
	ASim_set_SpeedIn_Speed(10);
	ASim_runduring(0.1);
	ASim_check_TorqueOut_Torque(20);
}
