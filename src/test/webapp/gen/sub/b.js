var genB = 2;
