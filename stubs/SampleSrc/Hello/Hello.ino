// A small sketch: prints a greeting on the serial port once a second.
void setup() {
  Serial.begin(115200);
}

void loop() {
  Serial.println("Hello");
  delay(1000);
}
