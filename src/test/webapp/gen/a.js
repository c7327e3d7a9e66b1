var genA = 1;
