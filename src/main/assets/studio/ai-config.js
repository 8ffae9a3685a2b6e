// Where the app finds its server: sign-in, progress sync, updates and the study chat.
globalThis.SENIKU_CONFIG = {"serverUrl": "https://localhost"};
