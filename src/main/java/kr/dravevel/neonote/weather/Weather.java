package kr.dravevel.neonote.weather;

/**
 * The current weather at one place, as LocationChecker stores it: condition code, icon name and
 * temperature.
 */
public class Weather {

	public CurrentCondition currentCondition = new CurrentCondition();
	public Temperature temperature = new Temperature();

	public class CurrentCondition {
		private int weatherId;
		private String icon;

		public int getWeatherId() {
			return weatherId;
		}
		public void setWeatherId(int weatherId) {
			this.weatherId = weatherId;
		}
		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
	}

	public class Temperature {
		private float temp;

		public float getTemp() {
			return temp;
		}
		public void setTemp(float temp) {
			this.temp = temp;
		}
	}
}
