[
[1, "", "", "12:00", "a1", "The stub station is on the air: music loops, answers come from this file."],
[0, "Listener", "Play something with a tone in it", "12:03", "a2", "Here it is: Stub Band - First Song <img src=\"/img/smile.png\">"],
[0, "Аноним", "Привет, студия!", "12:07", "a3", "Привет! Ответ в UTF-8."],
[0, "Tester", "Is this the real server?", "12:10", "a4", "No, it is a stand-in on this machine."]
]
